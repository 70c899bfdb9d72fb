/*
 * Shows the current event's sponsors grouped by category and keeps them in sync with the server
 * through EventBus. Cached rows are read from the local database first so sponsors appear at once,
 * and then a load request is posted. The reply is handled on the main thread and forwarded to a
 * background handler, which writes categories and sponsors to the database and rebuilds
 * categoryList. A final event back on the main thread then shows either the list or the no-content
 * layout. Subscriptions are active only between onResume and onPause, and as an InEventFragment
 * the class reports the SPONSOR tab and scrolls to the top when that tab is re-selected.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.SponsorsAdapter;
import com.dalmeria.inevent.content.Category;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.SponsorLecture;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.SponsorService;
import com.dalmeria.view.HeaderListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Display fragment for sponsors 
 */
public class SponsorsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, InEventFragment {

    private View rootView = null; // Fragment layout

    /**
     * Reassigned in onResume so the delayed tab selection and the snackbars use the current host.
     */
    private ToolbarActivity mainActivity = null; // Main activity (parent)
    /**
     * Replaced by buildSponsorsFromBD both at view creation and inside the background save
     * handler; the main-thread handler then hands it to the adapter.
     */
    private List<SponsorsAdapter.Category> categoryList = new ArrayList<>(); // category list
    private SponsorsAdapter adapter;

    private HeaderListView listView;
    private Event event; // Current event
    private Person user; // Authenticated person
    private DatabaseHelper dh; // Database helper
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout; // Refreshing
    private GlobalContents globalContents;
    private Dao<Sponsor, Integer> sponsorDao;
    private Dao<Category, Integer> categoryDao;
    private View layoutNoContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show menu
        setHasOptionsMenu(true);

        // The helper, event, user and DAOs are all resolved once here. onRefresh needs user and
        // event to be non-null, and buildSponsorsFromBD needs both DAOs.
        dh = ContentHelper.getDbHelper(getActivity());

        globalContents = GlobalContents.getGlobalContents(getActivity());
        event = globalContents.getCurrentEvent();
        // Get authenticate user
        user = globalContents.getAuthenticatedUser();

        // The host must be a ToolbarActivity, because its coordinatorLayout is used for snackbars.
        mainActivity = (ToolbarActivity) getActivity();

        try {
            sponsorDao = dh.getSponsorDao();
            categoryDao = dh.getCategoryDao();
        } catch (SQLException e) {
            // On failure the DAOs stay null and the exception is only printed.
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(11)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_sponsors, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the screen and tab title for the SPONSOR tab from the company tool settings.
        EventActivity.screenTabTitle(GlobalContents.getCompanyTool(mainActivity), Tab.Type.SPONSOR, mainActivity);

        // The list is found by its view tag rather than by an ID.
        listView = (HeaderListView) rootView.findViewWithTag("listView");
        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);

        TextView imageBig = (TextView) rootView.findViewById(R.id.imageBig);
        TextView imageSmall = (TextView) rootView.findViewById(R.id.imageSmall);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);

        // These texts fill the no-content placeholder, which onSponsorsSaved shows or hides after
        // each sync.
        imageBig.setText(R.string.md_business);
        imageSmall.setText(R.string.md_work);
        textTitle.setText(R.string.text_no_content_sponsors_title);
        textMessage.setText(R.string.text_no_content_sponsors_message);

        // Used in order to re-sync sponsors
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        // A pull gesture calls this fragment's onRefresh.
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(listView);

        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        // Get sponsors from DB
        buildSponsorsFromBD();
        // The adapter is built from the database result so cached sponsors are visible before the
        // server replies.
        adapter = new SponsorsAdapter(categoryList, mainActivity);

        listView.setAdapter(adapter);

        globalContents = GlobalContents.getGlobalContents(mainActivity);

        // Sync information (pull-to-refresh)
        if(categoryList.size() > 0) {
            // already have sponsors, refresh without the refreshing symbol
            refresh(false);
        } else {
            // don't have sponsors yet, should refresh
            refresh(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity = (ToolbarActivity) getActivity();

        // Select proper tab
        if(mainActivity instanceof EventActivity) {
            // The tab is selected 200 ms later on the main looper, and only if the host is an
            // EventActivity whose bottomBar exists at that moment.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mainActivity != null) {
                        EventActivity eventActivity = (EventActivity) mainActivity;
                        if(eventActivity.bottomBar != null) {
                            eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                        }
                    }
                }
            }, 200);
        }

        // Registering here and unregistering in onPause means the @Subscribe methods below receive
        // events only while the fragment is resumed.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Loads the current event's sponsors from the BD and groups them by category.
     */
    private void buildSponsorsFromBD() {

        // Get all sponsors of the current event
        List<Sponsor> sponsorList = new ArrayList<>();
        try {
            // The inner join with Category keeps only sponsors whose category row exists, and the
            // where clause limits them to the current event's ID.
            QueryBuilder<Category, Integer> categoryQueryBuilder = categoryDao.queryBuilder();

            sponsorList = sponsorDao.queryBuilder()
                    .join(categoryQueryBuilder)
                    .orderBy("category_id", true)
                    .orderBy("companyName", true)
                    .where()
                    .eq("eventID", event.getEventID())
                    .query();

            // The HashSet removes duplicate rows according to Sponsor's equals and hashCode. After
            // this step the list no longer follows the query's orderBy order.
            Set<Sponsor> sponsorSet = new HashSet<>(sponsorList);
            sponsorList = new ArrayList<>(sponsorSet);

            // Because of the weird relation count (the category object is built as an ID), need to get correct category
            for (Sponsor sponsor : sponsorList) {
                // Each sponsor costs one extra lookup by ID, so 20 sponsors cause 20 category
                // queries.
                sponsor.setCategory(categoryDao.queryForId(sponsor.getCategory().getId()));
            }

        } catch (SQLException e) { }

        // On SQLException the empty catch leaves sponsorList as it was: still the initial empty
        // list if the query failed.
        if(sponsorList == null) {
            sponsorList = new ArrayList<>();
        }

        // The grouping is done by SponsorsAdapter.mountSponsorsByCategory, and its result replaces
        // categoryList entirely.
        categoryList = SponsorsAdapter.mountSponsorsByCategory(sponsorList);
    }

    /**
     * Syncs the sponsors with the server, optionally showing the refreshing symbol.
     */
    private void refresh(boolean loud) {
        // Show refreshing symbol
        if(loud) {
            // A loud refresh shows the spinner. A quiet one leaves the cached list on screen while
            // syncing. The spinner is cleared in onSponsorsSaved or in the null-body branch of
            // onLoadSponsors.
            mPullToRefreshLayout.setRefreshing(true);
        }

        // refresh sponsors
        onRefresh();
    }

    /**
     * Called both by the pull gesture and by refresh.
     */
    @Override
    public void onRefresh() {
        // Ask SponsorService to load the sponsors from the server; the response arrives in onLoadSponsors
        EventBus.getDefault().post(new SponsorService.LoadSponsorListEvent(
                user.getTokenID(),
                event
        ));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadSponsors(SponsorService.SponsorListEvent ev) {
        // A null body is treated as a network error: a snackbar is shown, the spinner stops and
        // nothing is saved.
        if(ev.response.body() == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

            if(mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setRefreshing(false);
            }
        } else {
            // The body is re-posted to this fragment's onSaveSponsors, whose ASYNC mode keeps the
            // database writes off the main thread.
            EventBus.getDefault().post(new SaveSponsorsEvent(
                    ev.response.body()
            ));
        }
    }

    /**
     * Runs on an EventBus background thread. Each JsonResponse carries a category name, an index
     * and a sponsors array.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSaveSponsors(SaveSponsorsEvent ev) {
        List<JsonResponse> jsonResponses = ev.sponsorList;

        for (JsonResponse jsonResponse: jsonResponses) {
            // Iterate and save the category and sponsors
            JsonArray jsonArray = jsonResponse.self.get("sponsors").getAsJsonArray();

            for(int i = 0; i < jsonArray.size(); i++) {

                // The name is lower-cased and its first letter upper-cased, so GOLD becomes Gold.
                // It must be non-empty because charAt(0) is read.
                String categoryName = jsonResponse.self.get("category").getAsString();
                StringBuilder categoryNameSb = new StringBuilder(categoryName.toLowerCase());
                categoryNameSb.setCharAt(0, Character.toUpperCase(categoryNameSb.charAt(0)));
                categoryName = categoryNameSb.toString();
                int index = jsonResponse.self.get("index").getAsInt();

                // The category is built from the response's index and its normalised name.
                Category newCategory = new Category(index, categoryName);

                try {
                    // createOrUpdate inserts a new row or updates the row with the same ID.
                    categoryDao.createOrUpdate(newCategory);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Save the sponsors loaded from JSON to the database
                JsonArray sponsors = jsonResponse.self.get("sponsors").getAsJsonArray();
                for (JsonElement sponsor : sponsors) {
                    // Each sponsor is built from its JSON object, linked to the category just
                    // saved, and written through saveToBD with the activity as context.
                    Sponsor sponsorObj = new Sponsor(sponsor.getAsJsonObject());
                    sponsorObj.setCategory(newCategory);
                    sponsorObj.saveToBD(getActivity());
                    linkLectures(sponsorObj, sponsor.getAsJsonObject().getAsJsonArray("activities"));
                }
            }
        }

        // Rebuild the organized list by categories
        buildSponsorsFromBD();
        // Tell UI thread that is saved
        EventBus.getDefault().post(new SponsorsSavedEvent());
    }

    /**
     * Replaces the sponsor's SponsorLecture rows (the lectures SponsorFragment lists) with those of
     * its activities[] that are stored.
     */
    private void linkLectures(Sponsor sponsor, JsonArray activities) {
        try {
            Dao<SponsorLecture, Integer> sponsorLectureDao = dh.getSponsorLectureDao();
            DeleteBuilder<SponsorLecture, Integer> delete = sponsorLectureDao.deleteBuilder();
            delete.where().eq(SponsorLecture.SPONSOR_ID_FIELD, sponsor.getSponsorID());
            delete.delete();
            for (int i = 0; activities != null && i < activities.size(); i++) {
                Lecture lecture = dh.getLectureDao().queryForId(activities.get(i).getAsJsonObject().get("activityID").getAsInt());
                if (lecture != null)
                    sponsorLectureDao.create(new SponsorLecture(lecture, sponsor));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread after the background save has rebuilt categoryList, so view changes
     * are done here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSponsorsSaved(SponsorsSavedEvent ev) {
        // Check when there is no data to be shown:
        if(categoryList.size() == 0) {
            // show message
            layoutNoContent.setVisibility(View.VISIBLE);

            // With no categories, the list is hidden and the placeholder set up in onViewCreated
            // is shown.
            listView.setVisibility(View.GONE);
        } else {
            layoutNoContent.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        // The adapter receives the list that was rebuilt on the background thread.
        adapter.setDataSet(categoryList);

        // Remove refresh icon
        if(mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * A retrieval error shows a snackbar and stops the spinner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSponsorsError(SponsorService.SponsorErrorEvent ev) {
        // Alert user that an error occurred during JSON retrieval
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

        if(mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public Tab.Type getType() {
        // Fixed type; onResume uses its tab ID to select the bottom-bar tab.
        return Tab.Type.SPONSOR;
    }

    @Override
    public void onTabReSelect() {
        // Both the wrapper and its inner ListView are checked, since re-selection can happen
        // before the view exists.
        if(listView != null && listView.getListView() != null) {
            listView.getListView().smoothScrollToPosition(0);
        }
    }

    /**
     * Carries the server's JSON body from onLoadSponsors to onSaveSponsors. As an inner class,
     * each instance holds a reference to this fragment.
     */
    public class SaveSponsorsEvent {
        public List<JsonResponse> sponsorList;

        public SaveSponsorsEvent(List<JsonResponse> sponsorList) {
            this.sponsorList = sponsorList;
        }
    }

    /**
     * A marker event with no data; onSponsorsSaved reads the fragment's categoryList instead.
     */
    public class SponsorsSavedEvent {
    }

}
