/*
 * Shows a one-to-one chat between the signed-in user and another person within the current event.
 * onCreate finds the other person in the local database, or else on the server through findPerson,
 * and reads any stored chats. onResume then empties the list, shows those stored chats and posts a
 * ChatService.FindChatEvent on the EventBus. Replies arrive in onGotChatEvent, which pages through
 * the server with limit and offset, while the reverse scroll listener asks for older pages. While
 * the screen is open, the static GlobalContents fields route incoming chats for this person to
 * onReceive, which reloads.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.ChatAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ReverseEndlessScrollListener;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.ChatService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ChatActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener, GlobalContents.OnChatReceived {

    protected static final String TAG = "Chat";
    public static final String PREFS_NAME = "com.dalmeria.inevent";

    private GlobalContents globalContents;
    public Person user;
    public Event currentEvent = null;
    /**
     * The other side of the conversation. It stays null until it is found in the database or
     * fetched by findPerson, and most methods dereference it, so they depend on one of those
     * having set it.
     */
    public Person currentPerson = null;

    private Dao<Chat, Integer> chatDao;
    private Dao<Person, Integer> personDao;
    private Dao<PersonChat, Integer> personChatDao;

    private ListView listView;
    private EditText messageText;
    private ChatAdapter adapter;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout pullToRefreshLayout;
    private ProgressDialog progressDialog;
    private Tracking tracking;

    /**
     * Conversation record for currentPerson in this event. It is built in memory when none is
     * stored, and sendMessage sets its last chat and saves it.
     */
    private PersonChat personChat;
    private View sendMessage;

    /**
     * Chats read from the database in onCreate, newest first. onResume shows them after each flush
     * until the server's first page replaces them. It is null when the person was not found
     * locally.
     */
    private List<Chat> chatList = null;
    /**
     * Page size sent with every FindChatEvent. flush resets it to 20, and nothing else changes it.
     */
    private int limit = 20;
    /**
     * Offset of the next page to request. onGotChatEvent sets it to limit times counter.
     */
    private int offset = 0;
    /**
     * Number of pages received since the last flush, used to compute offset.
     */
    private int counter = 0;
    /**
     * Set once the server returns an empty page, which stops the scroll listener from asking for
     * more.
     */
    private boolean reachedEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        tracking = Tracking.getInstance(this);
        globalContents = GlobalContents.getGlobalContents(this);

        // Without a signed-in user no chat can be loaded, so the activity hands over to sign-in
        // and closes.
        user = globalContents.getAuthenticatedUser();
        if (user == null) {
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        } else {

            Log.d("CHATACTIVITY", "CHATACTIVITY INITED");

            DatabaseHelper dh = ContentHelper.getDbHelper(this);

            try {
                chatDao = dh.getChatDao();
                personDao = dh.getPersonDao();
                personChatDao = dh.getPersonChatDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            currentEvent = globalContents.getCurrentEvent();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            int personID;

            // A fresh start reads the person from the launching intent and ends at once if there
            // are no extras. A restored start reads the saved state instead. In both cases -1
            // means no person was given.
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if (extras == null) {
                    this.finish();
                    return;
                }
                personID = extras.getInt("personID", -1);
            } else {
                personID = savedInstanceState.getInt("personID", -1);
            }

            if (personID != -1) {

                try {
                    currentPerson = personDao.queryForId(personID);
                    // An unknown person is fetched from the server further below
                    if (currentPerson != null) {
                        List<PersonChat> personChatList = personChatDao.queryBuilder()
                                .where().eq("person_id", currentPerson.getPersonID())
                                .and().eq("event_id", currentEvent.getEventID()).query();

                        // No stored record means a new conversation, so one is built in memory
                        // with no last chat.
                        if (personChatList == null || personChatList.size() == 0) {
                            personChat = new PersonChat(currentPerson, null, currentEvent);
                        } else {
                            personChat = personChatList.get(0);
                        }

                        // Loads the chats of this event sent or received by either of the two
                        QueryBuilder<Chat, Integer> queryBuilder = chatDao.queryBuilder();
                        // Each of the two branches pairs the current event with one of the two
                        // people as sender and the other as receiver. Their OR is sorted by date
                        // descending, so chatList holds the newest first and loadAdpaterChat walks
                        // it backwards.
                        Where<Chat, Integer> where = queryBuilder.where();
                        where.or(
                                where.and(
                                        where.eq("eventID", currentEvent.getEventID()),
                                        where.eq("receiverID", currentPerson.getPersonID()),
                                        where.eq("senderID", user.getPersonID())
                                ),
                                where.and(
                                        where.eq("eventID", currentEvent.getEventID()),
                                        where.eq("senderID", currentPerson.getPersonID()),
                                        where.eq("receiverID", user.getPersonID())
                                )
                        );
                        queryBuilder.orderBy("date", false);
                        queryBuilder.setWhere(where);
                        chatList = queryBuilder.query();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                listView = (ListView) findViewById(R.id.listView);
                messageText = (EditText) findViewById(R.id.messageText);
                sendMessage = this.findViewById(R.id.sendMessage);

                pullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) findViewById(R.id.pullToRefreshLayout);
                pullToRefreshLayout.setOnRefreshListener(this);
                pullToRefreshLayout.setScrollView(listView);
                GlobalContents.setSwipeRefreshColors(pullToRefreshLayout);

                adapter = new ChatAdapter(ChatActivity.this, listView);
                listView.setAdapter(adapter);

                // Transcript mode together with stacking from the bottom keeps the newest messages
                // at the bottom and follows new rows while the list is already at its end.
                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                listView.setStackFromBottom(true);

                configureScrollListener();

                // For an unknown person, a progress dialog and a server lookup are posted after
                // 250 ms. Sending, tracking, the title and chat routing are then set up by
                // findPerson instead of here.
                if (currentPerson == null) {
                    final int personIdToFind = personID;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = new ProgressDialog(ChatActivity.this);
                            progressDialog.setMessage(getString(R.string.progress_please_wait));
                            progressDialog.show();

                            findPerson(personIdToFind);
                        }
                    }, 250);
                } else {
                    sendMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendMessage();

                            tracking.track(new Tracking.Data(
                                    currentEvent.getEventID(),
                                    "action/person/message",
                                    currentPerson.getPersonID(),
                                    new Date().getTime()

                            ));
                        }
                    });

                    tracking.track(new Tracking.Data(
                            currentEvent.getEventID(),
                            "screen/chat",
                            currentPerson.getPersonID(),
                            new Date().getTime()
                    ));

                    getSupportActionBar().setTitle(currentPerson.getName());

                    // These static fields let incoming chats be matched to this conversation and
                    // delivered to onReceive. onBackPressed and onDestroy clear them.
                    GlobalContents.chatWithPersonID = currentPerson.getPersonID();
                    GlobalContents.onChatReceivedListener = ChatActivity.this;

                    // Removes any pending notification for this event and person, since the
                    // conversation is now on screen.
                    GcmIntentService.clearNotification(
                            GcmIntentService.buildChatNotificationId(
                                    currentEvent.getEventID(),
                                    currentPerson.getPersonID()
                            ),
                            this
                    );
                }

            } else {
                finish();
            }

        }
    }

    /**
     * Installs a new ReverseEndlessScrollListener each time it is called. flush calls it again, so
     * the listener starts with fresh state after every reset.
     */
    public void configureScrollListener() {
        listView.setOnScrollListener(new ReverseEndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Older messages are loaded only once the list holds at least a full page and no
                // empty page has been seen yet. The request uses the limit and offset left by the
                // last onGotChatEvent.
                if (totalItemsCount >= limit && !reachedEnd) {
                    pullToRefreshLayout.setRefreshing(true);
                    EventBus.getDefault().post(
                            new ChatService.FindChatEvent(
                                    user,
                                    currentPerson,
                                    currentEvent,
                                    limit,
                                    offset
                            )
                    );
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the tracking data queued by this screen to Tracking.dispatch when the activity is
        // destroyed.
        tracking.dispatch();

        if (GlobalContents.onChatReceivedListener == this) {
            GlobalContents.chatWithPersonID = -1;
            GlobalContents.onChatReceivedListener = null;
        }
    }

    /**
     * Fetches the person by event and ID with the user's token. On a 200 response it builds
     * currentPerson from the first entry of data, completes the setup onCreate skipped, and calls
     * onRefresh to load messages. A JSON error, any other status or no connection shows a network
     * error and finishes the activity.
     */
    private void findPerson(int personID) {
        Person.find(
                String.valueOf(currentEvent.getEventID()),
                String.valueOf(personID),
                user.getTokenID(),
                new DefAPI(
                        new Delegate() {
                            @Override
                            public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String url) {

                                // The dialog was shown by the delayed runnable in onCreate before
                                // this request started, so it is dismissed whatever the outcome.
                                progressDialog.dismiss();

                                if (hasInternet) {

                                    if (response.code() == 200) {

                                        try {

                                            currentPerson = new Person(result.getJSONArray("data").getJSONObject(0));

                                            // findPerson runs only when onCreate found no local
                                            // person, and onCreate sets personChat only for a
                                            // person it found, so personChat is built here.
                                            if (personChat == null) {
                                                personChat = new PersonChat(currentPerson, null, currentEvent);
                                            }

                                            sendMessage.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    sendMessage();

                                                    tracking.track(new Tracking.Data(
                                                            currentEvent.getEventID(),
                                                            "action/person/message",
                                                            currentPerson.getPersonID(),
                                                            new Date().getTime()

                                                    ));
                                                }
                                            });

                                            tracking.track(new Tracking.Data(
                                                    currentEvent.getEventID(),
                                                    "screen/chat",
                                                    currentPerson.getPersonID(),
                                                    new Date().getTime()
                                            ));

                                            getSupportActionBar().setTitle(currentPerson.getName());

                                            GlobalContents.chatWithPersonID = currentPerson.getPersonID();
                                            GlobalContents.onChatReceivedListener = ChatActivity.this;

                                            onRefresh();
                                        } catch (JSONException e) {
                                            finish();
                                            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                                        }

                                    } else {
                                        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                                        finish();
                                    }

                                } else {
                                    SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
                                    finish();
                                }

                            }

                            @Override
                            public DefAPI getAPI() {
                                return null;
                            }

                            @Override
                            public Context getContext() {
                                return ChatActivity.this;
                            }

                            @Override
                            public void bitmapDelegate(Bitmap bm, int position, int id) {

                            }
                        }
                )
        );

    }

    /**
     * Sends the text in messageText to currentPerson. Empty text shows an error and sends nothing.
     * Otherwise the field is cleared and a placeholder chat with ID -1 and the sending flag is
     * added to the list at once, so the message appears before the server answers.
     */
    private void sendMessage() {
        if (messageText.getText().length() == 0) {
            messageText.setError(getString(R.string.errTextTooShort));
        } else {
            pullToRefreshLayout.setRefreshing(true);

            final String message = messageText.getText().toString();
            messageText.setText("");

            final Chat placeholderChat = new Chat(
                    -1,
                    user,
                    currentPerson,
                    message,
                    new Date().getTime(),
                    true
            );
            placeholderChat.setSending(true);

            adapter.addToDataList(placeholderChat);

            Chat.create(
                    user,
                    currentEvent,
                    currentPerson,
                    message,
                    new DefAPI(
                            new Delegate() {
                                @Override
                                public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String url) {

                                    pullToRefreshLayout.setRefreshing(false);

                                    if (hasInternet) {

                                        if (response.code() == 200) {

                                            try {

                                                JSONObject chatJson = result.getJSONArray("data").getJSONObject(0);

                                                Person sender;
                                                Person receiver;

                                                // The reply decides the direction by senderID. If it
                                                // matches the user, the chat is outgoing; otherwise
                                                // it is treated as coming from currentPerson. A
                                                // missing senderID reads as 0.
                                                if (user.getPersonID() == chatJson.optInt("senderID", 0)) {
                                                    sender = user;
                                                    receiver = currentPerson;
                                                } else {
                                                    sender = currentPerson;
                                                    receiver = user;
                                                }

                                                // Missing fields fall back to ID 0, an empty message
                                                // or a date of 0. viewed is true only for the string
                                                // "1".
                                                final Chat chat = new Chat(
                                                        chatJson.optInt("chatID", 0),
                                                        sender,
                                                        receiver,
                                                        chatJson.optString("message", ""),
                                                        chatJson.optLong("date", 0l),
                                                        chatJson.optString("viewed", "0").equals("1")
                                                );

                                                try {
                                                    chatDao.createOrUpdate(chat);

                                                    // The saved chat becomes the conversation's last
                                                    // chat, so personChat reflects the message just
                                                    // sent.
                                                    personChat.setLastChat(chat);
                                                    personChat.saveToBD(ChatActivity.this);
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }

                                                // The placeholder is swapped for the server's copy,
                                                // and the list then jumps to its last row.
                                                adapter.removeFromDataList(placeholderChat);
                                                adapter.addToDataList(chat);
                                                listView.setSelection(adapter.getCount() - 1);

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        } else {
                                            adapter.removeFromDataList(placeholderChat);
                                            messageText.setText(message);
                                            ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
                                        }

                                    } else {
                                        adapter.removeFromDataList(placeholderChat);
                                        messageText.setText(message);
                                        ToastHelper.make(R.string.toastNetworkError, ChatActivity.this);
                                    }

                                }

                                @Override
                                public DefAPI getAPI() {
                                    return null;
                                }

                                @Override
                                public Context getContext() {
                                    return ChatActivity.this;
                                }

                                @Override
                                public void bitmapDelegate(Bitmap bm, int position, int id) {

                                }
                            }

                    )
            );
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Clears the routing set in onCreate or findPerson, so incoming chats are no longer
        // delivered to this activity.
        GlobalContents.chatWithPersonID = -1;
        GlobalContents.onChatReceivedListener = null;

        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("personID", currentPerson != null
                ? currentPerson.getPersonID()
                : getIntent().getIntExtra("personID", -1));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {

            // Home behaves like back, so the routing is cleared the same way.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_refresh:
                pullToRefreshLayout.setRefreshing(true);
                onRefresh();
                break;
            default:
                // Returning false leaves the item to be handled elsewhere.
                returnValue = false;
                break;
        }

        return returnValue;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subscribing here and unsubscribing in onPause means ChatService results are only
        // delivered while the screen is in the foreground.
        EventBusHelper.register(EventBus.getDefault(), this);
        // flush empties the list and resets paging. The locally stored chats are then shown
        // without being saved again, and a first page is requested from the server. Because offset
        // is 0, its reply replaces them.
        flush();

        if (chatList != null) {
            loadAdpaterChat(chatList, false);
        }

        EventBus.getDefault().post(
                new ChatService.FindChatEvent(
                        user,
                        currentPerson,
                        currentEvent,
                        limit,
                        offset
                )
        );
    }

    @Override
    protected void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * Reloads from the first page: paging is reset and the list emptied before the request is
     * posted. It is triggered by the swipe gesture, the refresh menu item, findPerson and
     * onReceive.
     */
    @Override
    public void onRefresh() {

        try {
            // Any exception from showing the spinner is ignored, so the reload still goes ahead.
            pullToRefreshLayout.setRefreshing(true);
        } catch (Exception ignored) {
        }

        flush();
        EventBus.getDefault().post(
                new ChatService.FindChatEvent(
                        user,
                        currentPerson,
                        currentEvent,
                        limit,
                        offset
                )
        );
    }

    /**
     * Resets all paging state together. Leaving any of limit, offset, counter or reachedEnd behind
     * would make the next request skip or repeat pages.
     */
    private void flush() {
        limit = 20;
        offset = 0;
        reachedEnd = false;
        counter = 0;
        adapter.setDataList(new ArrayList<Chat>());

        configureScrollListener();
    }

    /**
     * Handles one page from ChatService on the main thread and advances the paging state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotChatEvent(ChatService.GotChatEvent gotChatEvent) {

        try {
            pullToRefreshLayout.setRefreshing(false);
        } catch (Exception ignored) {
        }

        if (gotChatEvent.response.code() == 200) {
            List<Chat> dataList = gotChatEvent.response.body();

            // An empty or missing page marks the end, which stops further scroll loads until the
            // next flush.
            if (dataList == null || dataList.isEmpty()) {
                reachedEnd = true;
            } else {
                // Offset 0 means this is the first page after a flush. The list is cleared again,
                // which drops the stored chats shown by onResume.
                if (offset == 0) {
                    counter++;
                    adapter.setDataList(new ArrayList<Chat>());
                }

                loadAdpaterChat(dataList, true);

                // With limit 20, counter is 0 after a flush. The first page raises it to 1, sets
                // offset to 20 and then counter to 2. The second page sets offset to 40 and
                // counter to 3, so each request starts where the previous one ended.
                offset = limit * counter;
                counter++;
            }
        } else {
            // A status other than 200 leaves paging unchanged, so the next load asks for the same
            // page again.
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /**
     * Adds a batch of chats to the list. The batch is walked from its last element to its first,
     * turning newest-first order into oldest-first for display. Each chat is copied with sender
     * and receiver set to the full user and currentPerson objects, chosen by comparing its sender
     * ID with the user's.
     */
    private void loadAdpaterChat(List<Chat> dataList, boolean save) {
        List<Chat> viewedList = new ArrayList<>();

        Chat chat;
        for (int i = dataList.size() - 1; i >= 0; i--) {
            chat = dataList.get(i);

            Person sender;
            Person receiver;

            if (user.getPersonID() == chat.getSenderID()) {
                sender = user;
                receiver = currentPerson;
            } else {
                sender = currentPerson;
                receiver = user;
            }

            Chat viewedChat = new Chat(
                    chat.getChatID(),
                    sender,
                    receiver,
                    chat.getMessage(),
                    chat.getDate(),
                    chat.isViewed()
            );

            // Any chat not yet viewed is marked viewed through setViewed with the user's token and
            // the event, since it is now on screen. This applies whichever side sent it.
            if (!viewedChat.isViewed()) {
                viewedChat.setViewed(true, user.getTokenID(), currentEvent, this);
            }

            // When save is true, the original chat from the batch, not the copy, is written with
            // createOrUpdate. onResume passes false because chatList already came from the
            // database.
            if (save) {
                try {
                    chatDao.createOrUpdate(chat);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            viewedList.add(viewedChat);
        }

        // The whole batch is added in one call after the loop.
        adapter.addToDataList(viewedList);
    }

    /**
     * A failed request stops the spinner and shows a network error. Paging state is left as it
     * was.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindChatEventError(ChatService.FindChatEventError e) {
        try {
            pullToRefreshLayout.setRefreshing(false);
        } catch (Exception ignored) {
        }

        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    /**
     * Called through GlobalContents.onChatReceivedListener when a chat arrives. It reloads the
     * conversation from the first page rather than appending the single message.
     */
    @Override
    public void onReceive() {
        onRefresh();
    }
}
