/*
 * Shows the people who liked one feed post in a pull-to-refresh list and lets the user open a
 * liker's profile or start a chat. onCreate gets the feed ID from the intent or the saved state,
 * loads that Feed row from the local database and builds the list; if any step fails, the activity
 * finishes. Loading goes through the default EventBus: refresh posts a GetFeedEvent, and the
 * subscriber methods receive either the loaded likes or an error. Replies reach this activity only
 * between onResume and onPause, while it is registered, and every resume starts a visible reload.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.adapter.FeedLikeAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.view.DividerItemDecoration;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedLikesActivity extends ToolbarActivity implements RecyclerRefreshLayout.OnRefreshListener {
    private GlobalContents globalContents;
    private CompanyTool companyTool;
    private Person user;
    private Feed feed;
    private RecyclerView listLikes;
    private FeedLikeAdapter adapter;
    private RecyclerRefreshLayout pullToRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_feed_likes);

        // -1 marks a missing ID. An intent without the extra is only accepted when a saved state
        // might supply the ID.
        int feedID = getIntent().getIntExtra("feedID", -1);
        if (feedID == -1 && savedInstanceState == null) finish();
        else {

            // After recreation, the saved feed ID replaces the intent's value. If the bundle lacks
            // it, the activity finishes and returns early, so no views are set up.
            if (savedInstanceState != null) {
                feedID = savedInstanceState.getInt("feedID", -1);
                if (feedID == -1) {
                    finish();
                    return;
                }
            }

            try {
                DatabaseHelper dh = ContentHelper.getDbHelper(this);
                Dao<Feed, Integer> feedDao = dh.getFeedDao();
                // Matches on the "feedId" column and takes the first row. No match leaves feed
                // null, and the check below turns that into finish.
                feed = feedDao.queryBuilder().where().eq("feedId", feedID).queryForFirst();
            } catch (SQLException e) {
                finish();
                return;
            }

            if (feed == null) finish();
            else {
                globalContents = GlobalContents.getGlobalContents(this);
                companyTool = GlobalContents.getCompanyTool(this);
                user = globalContents.getAuthenticatedUser();

                pullToRefreshLayout = (RecyclerRefreshLayout) findViewById(R.id.pullToRefreshLayout);
                RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);

                listLikes = (RecyclerView) findViewById(R.id.listLikes);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                listLikes.setLayoutManager(layoutManager);
                listLikes.addItemDecoration(new DividerItemDecoration(this, 1, R.drawable.divider));
                listLikes.setItemAnimator(new DefaultItemAnimator());

                pullToRefreshLayout.setOnRefreshListener(this);

                getSupportActionBar().setTitle(R.string.LectureLikes);

                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                // The screen view is tracked only when both a signed-in user and a current event
                // exist, because the tracking data needs the event ID and the person ID.
                if (user != null && globalContents.getCurrentEvent() != null) {
                    tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "screen/feed/likes", user.getPersonID(), new Date().getTime()));
                }

                // The adapter must exist before any FeedEvent arrives, because feedLikesLoaded
                // calls adapter.setDataList directly.
                createAdapter();
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the feed ID lets onCreate reload the same Feed after recreation. This relies on
        // feed having been loaded.
        outState.putInt("feedID", feed.getFeedID());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps bus events from reaching the
        // activity while it is in the background.
        EventBusHelper.register(EventBus.getDefault(), this);

        globalContents = GlobalContents.getGlobalContents(this);
        // The user is read again on each resume, so requestFeedLoad uses whoever is signed in now.
        user = globalContents.getAuthenticatedUser();

        if (listLikes == null) {
            listLikes = (RecyclerView) findViewById(R.id.listLikes);
        }

        // Reloads with the spinner shown on every resume, so likes that changed while away appear
        // on return.
        refresh(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedLikesLoaded(FeedService.FeedEvent event) {
        // The spinner stops whether or not the reply carries data.
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }

        if (event.response.body() != null) {
            try {
                // getPeopleLikes holds the likes as a JSON array string, and each element becomes
                // one row. For example, [{"personID":5},{"personID":9}] gives two rows, whose
                // "personID" the click handlers read.
                JsonArray jar = new JsonParser().parse(event.response.body().getPeopleLikes()).getAsJsonArray();
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement jel : jar) {
                    list.add(jel.getAsJsonObject());
                }
                adapter.setDataList(list);
            } catch (Exception e) {
                adapter.setDataList(new ArrayList<JsonObject>());
            }

        } else {
            // A reply without a body counts as a network error and leaves the list as it was.
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /*
    *===================================================================================================================
    * Adapter
    *===================================================================================================================
    */
    public void createAdapter() {

        // Both click paths read "personID" from the row as an int and pass it as the "personID"
        // extra, so every row object needs that key.
        adapter = new FeedLikeAdapter(this);
        adapter.setAdapterClickListener(new FeedLikeAdapter.OnClickListener() {
            @Override
            public void onPersonClick(JsonObject personLike) {
                Intent intent = new Intent(FeedLikesActivity.this, PersonActivity.class);
                intent.putExtra("personID", personLike.get("personID").getAsInt());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(FeedLikesActivity.this);
                if (user != null && globalContents.getCurrentEvent() != null) {
                    tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "action/person", user.getPersonID(), new Date().getTime()));
                }

            }

            @Override
            public void onChatClick(JsonObject personLike) {
                Intent chat = new Intent(FeedLikesActivity.this, ChatActivity.class);
                chat.putExtra("personID", personLike.get("personID").getAsInt());
                FeedLikesActivity.this.startActivity(chat);
                GlobalContents.slideTransitionBegin(FeedLikesActivity.this);
                if (user != null && globalContents.getCurrentEvent() != null) {
                    tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "action/person/message", user.getPersonID(), new Date().getTime()));
                }
            }
        });
        listLikes.setAdapter(adapter);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedLikesError(FeedService.FeedErrorEvent event) {
        // Both error events only show the network-error snackbar.
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasicFeedNetworkError(FeedService.BasicFeedNetworkError event) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Override
    public void onRefresh() {
        refresh(true);
    }

    /**
     * loud only decides whether the spinner is shown; the request is posted either way. Both
     * current callers pass true.
     */
    public void refresh(final boolean loud) {
        if (loud) {
            pullToRefreshLayout.setRefreshing(true);
        }
        requestFeedLoad();
    }

    public void requestFeedLoad() {
        // Nothing is posted without a signed-in user and a loaded feed, because the request
        // carries both.
        if (user != null && feed != null) {
            EventBus.getDefault().post(new FeedService.GetFeedEvent(user, feed));
        } else if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button goes through onBackPressed, so both ways out play the
                // same closing slide transition.
                onBackPressed();
                break;
            default:
                r = super.onOptionsItemSelected(item);
        }
        return r;
    }
}
