/*
 * Shows statistics counts for the current event in a pull-to-refresh list. The activity is
 * registered on the default EventBus only between onResume and onPause. onResume loads the
 * signed-in user and the current event, installs a fresh adapter and starts a refresh 150 ms
 * later. onRefresh posts a CheckInOutService.StatsEvent with the user's token and the event ID.
 * The answer arrives on the main thread as LoadedStatsEvent, whose "event" and "activity" arrays
 * become list rows, or as LoadedStatsErrorEvent, which shows a network-error snackbar. Both
 * answers stop the refresh spinner.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.adapter.EventStatisticsAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CheckInOutService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventStatisticsActivity extends ToolbarActivity implements RecyclerRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private EventStatisticsAdapter adapter;
    private Event event;
    private Person user;
    private RecyclerRefreshLayout pullToRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_statistics);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        pullToRefreshLayout = (RecyclerRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        pullToRefreshLayout
                .setOnRefreshListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.EventStatistics);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means replies that arrive while the screen
        // is paused are not delivered to it.
        EventBusHelper.register(EventBus.getDefault(), this);
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        // A new empty adapter is installed on every resume, so the list is blank until the reply
        // arrives.
        adapter = new EventStatisticsAdapter();
        recyclerView.setAdapter(adapter);
        // The delayed refresh runs on the main thread after registration above has finished, so
        // this instance can receive the reply.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        }, 150);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onRefresh() {
        // The spinner keeps running until one of the two reply handlers turns it off.
        pullToRefreshLayout.setRefreshing(true);
        EventBus.getDefault().post(new CheckInOutService.StatsEvent(user.getTokenID(), event.getEventID()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshed(CheckInOutService.LoadedStatsEvent e) {
        pullToRefreshLayout.setRefreshing(false);
        // The list is rebuilt from scratch on each reply, with the "event" rows first and the
        // "activity" rows after them.
        List<EventStatisticsAdapter.Data> dataList = new ArrayList<>();
        // A reply with no JSON body is treated the same as a network error, and the adapter's
        // previous list is kept.
        if (e.jsonResponse != null) {
            JsonObject json = e.jsonResponse.self;
            JsonArray eventDataArray = json.getAsJsonArray("event");
            JsonArray eventActivityArray = json.getAsJsonArray("activity");
            mountInfoArray(dataList, eventDataArray);
            mountInfoArray(dataList, eventActivityArray);
            adapter.setDataList(dataList);
        } else
            SnackbarHelper.make(recyclerView, R.string.snackbar_text_network_error);
    }

    /**
     * Appends one row per array element, using its "name" string and "count" integer; for example,
     * an element with name "A" and count 3 becomes Data("A", 3). A null or empty array adds
     * nothing.
     */
    private void mountInfoArray(List<EventStatisticsAdapter.Data> dataList, JsonArray dataArray) {
        // Extracted JsonObjects
        JsonObject eventData = null;

        if (dataArray != null && dataArray.size() > 0) {

            // Mounting event data array
            for (int i = 0; i < dataArray.size(); i++) {
                eventData = dataArray.get(i).getAsJsonObject();
                dataList.add(new EventStatisticsAdapter.Data(eventData.get("name").getAsString(), eventData.get("count").getAsInt()));
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshedError(CheckInOutService.LoadedStatsErrorEvent e) {
        pullToRefreshLayout.setRefreshing(false);
        SnackbarHelper.make(recyclerView, R.string.snackbar_text_network_error);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like back. Every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
