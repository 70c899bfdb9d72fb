/*
 * Shows the event's internal notification feed in a pull-to-refresh list that loads 20 items per
 * page, plus an RSVP banner and a staff-only send-message menu. Work moves through EventBus:
 * onResume registers the fragment and posts a database load. That load runs on a background thread
 * and either publishes the stored list or falls back to a network request through onRefresh.
 * Stored and network lists both arrive in onListNotificationsEvent, which resets and resaves the
 * database for network pages and hands the list to loadNotificationsOnUiEvent. The offset and
 * counter fields, shared by the refresh, scroll-paging and display code, decide whether a page
 * replaces or extends the list, and onPause unregisters the fragment again.
 */
package com.dalmeria.inevent.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LectureSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.adapter.NotificationAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.NotificationService;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class NotificationsFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener, InEventFragment {

    private View rootView = null;
    private ToolbarActivity mainActivity = null;
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    private View layoutNoContent;
    private RecyclerRefreshLayout mPullToRefreshLayout;
    private GlobalContents globalContents;
    private Person user;
    private Event currentEvent;
    /**
     * Start position of the next network page; flushLoadNotification zeroes it and
     * loadNotificationsOnUiEvent recomputes it after each list arrives.
     */
    private int offset = 0;
    /**
     * Number of lists shown since the last replace; each appended page adds 20 to the offset
     * through it.
     */
    private int counter = 0;
    /**
     * Holds the send-message chooser so the item click listener can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Set by refresh and cleared at the end of onRefresh, so only refreshes started from code may
     * keep a non-zero offset; a pull gesture always restarts at 0.
     */
    private boolean refreshFromCode = false;
    /**
     * Set when paging restarts; the first non-empty network page then deletes the stored
     * notifications before it is saved, and clears the flag.
     */
    private boolean shouldResetDatabase = false;

    @Override
    public Tab.Type getType() { return Tab.Type.NOTIFICATION; }

    @Override
    public void onTabReSelect() {
        // The view may not exist yet when the tab is reselected.
        if (recyclerView != null) recyclerView.smoothScrollToPosition(0);
    }

    public NotificationsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        mainActivity = (ToolbarActivity) getActivity();

        CompanyTool companyTool = GlobalContents.getCompanyTool(mainActivity);

        // Uses the company's label for the notification tab, falling back to the Flow string.
        mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("notification",getString(R.string.Flow)));

        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        TextView imageBig = (TextView)rootView.findViewById(R.id.imageBig);
        TextView imageSmall = (TextView)rootView.findViewById(R.id.imageSmall);
        TextView textTitle = (TextView)rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView)rootView.findViewById(R.id.textMessage);
        mPullToRefreshLayout = (RecyclerRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(mPullToRefreshLayout);


        globalContents = GlobalContents.getGlobalContents(mainActivity);
        // These four texts fill the empty-state layout that is shown when there is no notification
        // to list.
        imageBig.setText(R.string.md_public);
        imageSmall.setText(R.string.md_person);
        textTitle.setText(R.string.text_no_content_flow_internal_title);
        textMessage.setText(R.string.text_no_content_flow_internal_message);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPullToRefreshLayout.setOnRefreshListener(this);

        adapter = new NotificationAdapter(mainActivity);

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // An optional one-off dialog, shown only when DIALOG_EXTRA is true and DIALOG_EXTRA_MSG is
        // non-empty; it cannot be cancelled, and its OK button only closes it.
        if (getArguments() != null) {
            boolean showDialog = getArguments().getBoolean("DIALOG_EXTRA", false);
            String msgDialog = getArguments().getString("DIALOG_EXTRA_MSG");
            if (showDialog && msgDialog != null && !msgDialog.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                        .setTitle(getString(R.string.push_new_message_title))
                        .setMessage(msgDialog)
                        .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setCancelable(false);
                builder.show();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // user is loaded in onResume; while it is still null, no staff menu is added.
        if (user != null && user.isStaff(mainActivity)) {
            inflater.inflate(R.menu.flow_staff, menu);
        }
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;

        switch (item.getItemId()) {

            case R.id.action_send_message:

                // Builds a two-row chooser whose tags 0 and 1 stand for sending to the whole event
                // or to one activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

                builder.setTitle(R.string.dialog_send_message_title);

                View list = mainActivity.getLayoutInflater().inflate(R.layout.dialog_select_message,null);

                // The list is taken as the first child of the inflated dialog layout.
                ListView listView = (ListView) ((ViewGroup)list).getChildAt(0);

                List<MenuEventAdapter.Data> dataList = new ArrayList<>();
                MenuEventAdapter.Data data = new MenuEventAdapter.Data();
                data.title = mainActivity.getString(R.string.dialog_send_message_event);
                data.subtitle = "";
                data.icon = getString(R.string.md_event);
                data.tag = 0;
                data.badge = 0;
                dataList.add(data);
                data = new MenuEventAdapter.Data();
                data.title = mainActivity.getString(R.string.dialog_send_message_activity);
                data.subtitle = "";
                data.icon = getString(R.string.md_group);
                data.tag = 1;
                data.badge = 0;
                dataList.add(data);

                MenuEventAdapter adapter = new MenuEventAdapter(getActivity());
                adapter.setDataList(dataList);
                // -1 leaves no row highlighted.
                adapter.setSelectedPosition(-1);
                listView.setAdapter(adapter);

                builder.setView(list);
                dialog = builder.show();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row's view holder carries the id that picks the target: 0 opens the
                        // message screen for the event, 1 first opens the lecture selector.
                        MenuEventAdapter.ViewHolder identification = (MenuEventAdapter.ViewHolder) view.getTag();

                        switch (identification.identification.id) {
                            case 0:
                                // Event
                                Intent rIntent = new Intent(mainActivity, SendMessageActivity.class);
                                rIntent.putExtra("TARGET", Constants.MESSAGE_EVENT);
                                // The result goes to the host activity under FOR_SEND_MESSAGE, not
                                // to this fragment.
                                mainActivity.startActivityForResult(rIntent, Codes.FOR_SEND_MESSAGE);
                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                                break;
                            case 1:
                                // Lecture
                                Intent intent = new Intent(mainActivity, LectureSelectorActivity.class);
                                mainActivity.startActivityForResult(intent, Codes.FOR_SELECTION_LECTURE);
                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                                break;
                        }

                        // Closes the chooser for any row, including an id that matches neither
                        // case.
                        dialog.dismiss();

                    }
                });

                ret = true;

                break;

            default:

                ret = super.onOptionsItemSelected(item);

                break;
        }

        return ret;

    }

    @Override
    public void onResume() {
        super.onResume();

        EventBusHelper.register(EventBus.getDefault(), this);

        mainActivity = (ToolbarActivity) getActivity();
        if (mainActivity instanceof EventActivity) {
            ((EventActivity) mainActivity).uncollapseToolbar();
        }

        if (mainActivity instanceof EventActivity) {
            // After 200 ms, marks this fragment's tab in the bottom bar; the delayed runnable
            // checks mainActivity again before using it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity != null) {
                        EventActivity eventActivity = (EventActivity) mainActivity;
                        if (eventActivity.bottomBar != null)
                            eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                    }
                }
            }, 200);
        }

        // Installed again on each resume; setOnScrollListener replaces any earlier listener.
        configureEndlessScrollListener();

        globalContents = GlobalContents.getGlobalContents(mainActivity);

        currentEvent = globalContents.getCurrentEvent();

        user = globalContents.getAuthenticatedUser();

        // Two screen views are tracked on each resume, both under the current event ID with the
        // current time.
        mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),"screen/notifications",0,new Date().getTime()));
        mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),"screen/social",0,new Date().getTime()));


        // Starts the load chain: the stored list is shown first, and an empty store leads to a
        // network refresh.
        EventBus.getDefault().post(new LoadNotificationsFromDBEvent());
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBusHelper.unregister(EventBus.getDefault(), this);

        // Stops a spinner that a pending request left running.
        if (mPullToRefreshLayout != null)
            mPullToRefreshLayout.setRefreshing(false);
    }

    /**
     * LOAD FROM DB
     */

    private static class LoadNotificationsFromDBEvent {}

    /**
     * Runs on an EventBus background thread, so it only queries and hands off; UI work happens
     * through the posted event or the main-thread handler.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadNotificationsFromDBEvent(LoadNotificationsFromDBEvent event) {
        List<Notification> notifications = new ArrayList<>();
        try {
            Dao<Notification, Integer> notificationDao = ContentHelper.getDbHelper(mainActivity).getNotificationDao();

            Dao<Lecture, Integer> lectureDao = ContentHelper.getDbHelper(getActivity()).getLectureDao();
            QueryBuilder<Lecture, Integer> lectureBuilder = lectureDao.queryBuilder();
            Where<Lecture, Integer> lectureWhere = lectureBuilder.where();
            // Collects the activity IDs of this event's lectures, so notifications tied to those
            // activities are found even when their eventID is different.
            List<Lecture> lectures = lectureWhere.eq("eventID", String.valueOf(currentEvent.getEventID())).query();

            List<String> activitiesIds = new ArrayList<>();

            for (int i = 0; i < lectures.size(); i++) {
                activitiesIds.add(String.valueOf(lectures.get(i).getActivityID()));
            }

            // Matches rows whose eventID is the current event or whose activityID is in that list.
            notifications = notificationDao.queryBuilder().where().eq("eventID",currentEvent.getEventID()).or().in("activityID",activitiesIds).query();

            if (notifications != null) sortListOfNotifications(notifications);

        } catch (SQLException e) {}
        // A failed query leaves the list empty, which refreshFeed treats like an empty store and
        // answers with a network refresh.
        refreshFeed(notifications);
    }

    /**
     * A non-empty stored list is posted as a successful NotificationListEvent marked as coming
     * from the database, so it takes the same path as network results; otherwise a loud network
     * refresh is scheduled.
     */
    private void refreshFeed(List<Notification> notificationList) {
        if(notificationList != null && notificationList.size() > 0){
            EventBus.getDefault().post(new NotificationService.NotificationListEvent(Response.success(notificationList),true));
        } else {
            refreshNotificationsOnMainThread(true);
        }
    }

    /**
     * Posts to the main looper because callers include the background database handler.
     */
    private void refreshNotificationsOnMainThread(final boolean loud) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refresh(loud);
            }
        });
    }

    /**
     * A loud call restarts paging at 0 and shows the spinner. A quiet call reaches onRefresh with
     * refreshFromCode set, so an offset of 20 or more asks for the next page, and its answer is
     * appended.
     */
    public void refresh(boolean loud) {
        refreshFromCode = true;
        if(loud){
            flushLoadNotification();
            mPullToRefreshLayout.setRefreshing(true);
        }
        onRefresh();
    }

    /**
     * The builder has no where clause, so every stored notification row is deleted, not only the
     * current event's; a failure is ignored.
     */
    private void resetNotificationDatabase() {
        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(getActivity());
            Dao<Notification, Integer> notificationDao = dh.getNotificationDao();
            DeleteBuilder<Notification, Integer> db = notificationDao.deleteBuilder();
            db.delete();
        } catch (SQLException e) {}
    }

    @Override
    public void onRefresh() {
        // A refresh triggered from code keeps the current page offset once past the first page
        int offset = 0;
        if(refreshFromCode){
            // Offsets below 20 mean only the first page has been loaded, so the request restarts
            // at 0 instead of reusing a partial offset, and its answer replaces the list.
            if(this.offset>=20){
                offset = this.offset;
            } else {
                flushLoadNotification();
            }
        } else {
            flushLoadNotification();
        }
        // Requests 20 items of the internal channel, starting at the chosen offset.
        EventBus.getDefault().post(new NotificationService.LoadNotificationListEvent(user,currentEvent,"internal",20, offset));
        refreshFromCode = false;
    }

    /**
     * Restarts paging: the next list replaces the shown one, and the next non-empty network page
     * clears the store first.
     */
    private void flushLoadNotification() {
        shouldResetDatabase = true;
        counter = 0;
        offset = 0;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListNotificationsEvent(NotificationService.NotificationListEvent event) {
        // An absent or empty body goes to the error path with setEmptyContent, which shows the
        // empty layout without a network snackbar.
        if (event.response.body() != null && !event.response.body().isEmpty()) {

            List<Notification> notificationList = event.response.body();
            // The store is wiped once per restart and only by a network page, so a list read from
            // the database never deletes its own source.
            if(!event.fromBd&&shouldResetDatabase&&!notificationList.isEmpty()){
                resetNotificationDatabase();
                shouldResetDatabase = false;
            }
            // Only network results are saved back; results read from the database are not written
            // again. The save uses the offset as it stood before this page updates it. It numbers
            // the items of this same list on another thread, so it starts once they are sorted.
            int pageOffset = offset;
            loadNotificationsOnUiEvent(notificationList, event.fromBd);
            if (!event.fromBd) EventBus.getDefault().post(new NotificationService.NotificationListSaveEvent(event.response, getActivity().getApplicationContext(), pageOffset));

        } else {
            EventBus.getDefault().post(new NotificationService.NotificationErrorEvent(new Throwable()).setEmptyContent(true));
        }

        // When UpdateManager allows a fetch for the notifications key with 75000L, another refresh
        // follows: loud, restarting at 0, if this answer was empty, and quiet otherwise.
        if (UpdateManager.shouldUpdate("notifications", getActivity(), 75000L))
            refreshNotificationsOnMainThread(event.response.body() == null || event.response.body().isEmpty());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadNotificationErrorEvent(NotificationService.NotificationErrorEvent event) {
        // The empty layout appears only when nothing is listed, so an error keeps items already on
        // screen.
        if(adapter.getItemCount() == 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
        }
        // Empty-content errors posted by onListNotificationsEvent skip the snackbar; other errors
        // show it.
        if(!event.isEmptyContent())
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        mPullToRefreshLayout.setRefreshing(false);
    }

    private void loadNotificationsOnUiEvent(List<Notification> notifications, boolean fromBd) {
        if (notifications == null) notifications = new ArrayList<>();

        // Sorted before verifyRsvp so the RSVP check looks at the item with the lowest index.
        sortListOfNotifications(notifications);

        verifyRsvp(notifications);
        // A non-zero offset with a network list means a later page, which is appended; a database
        // list or a first page replaces the adapter data and resets counter.
        if (offset != 0 && !fromBd){
            adapter.appendToDataList(notifications);
        } else {
            counter = 0;
            // The empty layout shows only when both the new list and the adapter are empty.
            if(notifications.size() == 0 && adapter.getItemCount() == 0){
                layoutNoContent.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                layoutNoContent.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            adapter.setDataList(notifications);
        }
        // Worked numbers: a first network page of 20 gives offset 20 + 0*20 = 20 and counter 1.
        // The next page of 20 is appended and gives 20 + 1*20 = 40, then 60. A database list gives
        // 0 + 0*20 = 0, so the next refresh restarts at 0.
        offset = (!fromBd ? notifications.size():0)+counter*20;
        counter++;

        // Hides the spinner after 250 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshLayout.setRefreshing(false);
            }
        },250);
    }

    /**
     * Sorts ascending by getCurrentIdx; Collections.sort is stable, so items with equal indexes
     * keep their order.
     */
    private void sortListOfNotifications(List<Notification> notificationList) {
        if (!notificationList.isEmpty()) {
            Collections.sort(notificationList, new Comparator<Notification>() {
                @Override
                public int compare(Notification lhs, Notification rhs) {
                    return (lhs.getCurrentIdx() > rhs.getCurrentIdx() ? 1 : (lhs.getCurrentIdx() < rhs.getCurrentIdx() ? -1 : 0));
                }
            });
        }
    }

    private void verifyRsvp(List<Notification> notificationList) {
        // Only the first item after sorting is checked. An RSVP item is taken out of the list so
        // it never shows as a row, and its rsvp value drives the banner.
        if (notificationList.size() > 0 && notificationList.get(0).type.equals("rsvp")) {
            setupRsvp(notificationList.get(0).rsvp);
            notificationList.remove(0);
        }
    }

    /**
     * Only an EventActivity has the banner; any other host leaves it untouched.
     */
    private void setupRsvp(int status) {

        if (mainActivity instanceof EventActivity) {

            final EventActivity eventActivity = (EventActivity) mainActivity;

            Calendar now = new GregorianCalendar();

            Calendar dateEnd = new GregorianCalendar();
            // getDateEnd is parsed as seconds and multiplied by 1000 for milliseconds; a
            // non-numeric value throws NumberFormatException.
            dateEnd.setTime(new Timestamp(Long.parseLong(currentEvent.getDateEnd()) * 1000));
            dateEnd.setTimeZone(TimeZone.getDefault());
            now.setTimeZone(TimeZone.getDefault());

            // The banner shows only for status -1 while the event's end time has not passed; any
            // other status, or a past end, hides it.
            if (status == -1 && now.getTimeInMillis() <= dateEnd.getTimeInMillis()) {

                eventActivity.rsvpLayout.setVisibility(View.VISIBLE);

                eventActivity.rsvpLayout.findViewById(R.id.actionAcceptRsvp).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Acts on finger release only: 1 accepts, and the banner is hidden at once
                        // without waiting for the success or error event.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            EventBus.getDefault().post(new PersonService.SendRsvpEvent(user, currentEvent, 1));
                            eventActivity.rsvpLayout.setVisibility(View.GONE);
                            return true;
                        } else return false;
                    }
                });

                eventActivity.rsvpLayout.findViewById(R.id.actionDeclineRsvp).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Works like the accept button but sends 0.
                            EventBus.getDefault().post(new PersonService.SendRsvpEvent(user, currentEvent, 0));
                            eventActivity.rsvpLayout.setVisibility(View.GONE);
                            return true;
                        } else return false;
                    }
                });

            } else {

                eventActivity.rsvpLayout.setVisibility(View.GONE);

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRsvpSuccessEvent(PersonService.SendRsvpSuccessEvent sendRsvpSuccessEvent) {
        SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.toastThankYouRSVP);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRsvpErrorEvent(PersonService.PersonErrorEvent rsvpErrorEvent) {
        // Every PersonErrorEvent received while registered shows this snackbar, not only RSVP
        // failures.
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
    }

    private void configureEndlessScrollListener() {
        recyclerView.setOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int current_page, int totalItemCount) {
                // Lists of 10 or fewer items never ask for more. Each call requests 20 items from
                // the current offset field, with the user read again from GlobalContents.
                if (totalItemCount > 10) {
                    mPullToRefreshLayout.setRefreshing(true);
                    Person user = GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser();
                    EventBus.getDefault().post(new NotificationService.LoadNotificationListEvent(user, currentEvent, "internal", 20, offset));
                }
            }
        });
    }

}
