/*
 * Shows the current event's speakers in a searchable, pull-to-refresh list and opens a detail
 * screen when a row is tapped. Speakers cached in the local database fill the list first. A short
 * delay later, a network fetch starts through LoadSpeakers. Its callback parses the reply on a
 * background task, stores each speaker with ORMLite, links it to lectures already stored and to
 * the event, and then swaps the new list into the adapter. Search filters the loaded list by name
 * or headline and leaves speakerList unchanged. The DAOs, event and views set in onCreate and
 * onViewCreated are read by the loader's callbacks, so they must be in place before any fetch
 * starts.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SpeakerActivity;
import com.dalmeria.inevent.adapter.SpeakerAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class SpeakersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, InEventFragment {

    private View rootView = null;
    private ToolbarActivity mainActivity = null;
    private GlobalContents globalContents;
    private CompanyTool companyTool;
    private Event event;
    private SpeakerAdapter adapter;
    private ListView listView;
    private View layoutNoContent;
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * Starts as an empty list rather than null, so size checks in the loader's callbacks work
     * before anything is loaded; onViewCreated replaces it with the event's cached speakers, and
     * each successful fetch replaces it again.
     */
    private List<Speaker> speakerList = new ArrayList<>();
    private DatabaseHelper dh;
    private Dao<Speaker, Integer> speakerDao;
    private Dao<Lecture, Integer> lectureDao;
    // Search
    private String query = new String("");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // The database helper, global contents and current event are read here because
        // onViewCreated and the loader use them without null checks.
        dh = ContentHelper.getDbHelper(getActivity());
        globalContents = GlobalContents.getGlobalContents(getActivity());
        companyTool = GlobalContents.getCompanyTool(getActivity());
        event = globalContents.getCurrentEvent();
        mainActivity = (ToolbarActivity) getActivity();
        // The DAOs are fetched before populateSpeakers, so both are set if that call fails. If
        // getSpeakerDao itself throws, lectureDao stays null and the loader will fail when it
        // queries lectures.
        try {
            speakerDao = dh.getSpeakerDao();
            lectureDao = dh.getLectureDao();
            event.populateSpeakers(dh);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_speakers, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("speaker", getString(R.string.Speaker)));
        listView = (ListView) rootView.findViewById(R.id.listView);
        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);
        TextView imageBig = (TextView) rootView.findViewById(R.id.imageBig);
        TextView imageSmall = (TextView) rootView.findViewById(R.id.imageSmall);
        TextView textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) rootView.findViewById(R.id.textMessage);
        imageBig.setText(R.string.md_dvr);
        imageSmall.setText(R.string.md_person);
        textTitle.setText(R.string.text_no_content_speakers_title);
        textMessage.setText(R.string.text_no_content_speakers_message);
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(listView);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);
        // The title falls back to the Speaker string resource when the company tool has no custom
        // text for the "speaker" tab.
        mainActivity.setEmptyText(getString(R.string.noSpeakers));

        // Populate ListView
        speakerList = event.getSpeakers();
        adapter = new SpeakerAdapter(speakerList, mainActivity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The speaker is read from the row's ViewHolder tag, not looked up by position in
                // speakerList, because while a search is active the adapter shows a filtered list
                // whose positions differ from speakerList.
                int speakerID = ((SpeakerAdapter.ViewHolder) view.getTag()).speaker.getSpeakerID();
                //Abrir  Activity Palestrante
                Intent intent = new Intent(mainActivity, SpeakerActivity.class);
                intent.putExtra("speakerID", speakerID);
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        });

        // The first fetch is posted 125 ms later on the main thread. If the cache already has
        // speakers, it runs silently; if the cache is empty, the refresh spinner is shown so the
        // user sees that loading is under way.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (speakerList.size() > 0) {
                    refresh(false);
                } else {
                    refresh(true);
                }
            }
        }, 125);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is read again on resume, and the cast to EventActivity only happens after
        // the instanceof check.
        mainActivity = (ToolbarActivity) getActivity();
        if (mainActivity instanceof EventActivity) {
            // After 200 ms the bottom bar highlights the tab whose id comes from getType(), which
            // is SPEAKER, so the selected tab matches this fragment when the user returns to it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    if (mainActivity != null) {
                        EventActivity eventActivity = (EventActivity) mainActivity;
                        if (eventActivity.bottomBar != null) {
                            eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                        }
                    }
                }
            }, 200);
        }
    }

    /**
     * Builds a new list of speakers whose lowercased name or headline contains the lowercased
     * query and gives it to the adapter. For example, the query "ANA" becomes "ana" and matches
     * the name "Mariana". speakerList is never changed, so each new query starts again from the
     * full list. Nothing is filtered when speakerList is null or empty. Once a fetch finishes, the
     * adapter is reset to the full list, and the current query is not applied again.
     */
    private void queryForSpeaker() {
        if (speakerList != null) {
            int len = speakerList.size();
            if (len > 0) {
                List<Speaker> curatedSpeakerList = new ArrayList<>();
                query = query.toLowerCase();
                for (Speaker speaker : speakerList) {
                    if (speaker.getName().toLowerCase().contains(query) || speaker.getHeadline().toLowerCase().contains(query)) {
                        curatedSpeakerList.add(speaker);
                    }
                }
                adapter.setDataSet(curatedSpeakerList);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.people, menu);
        final MenuItem searchItem = menu.findItem(R.id.item_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and every text change run the same filter; only submit also hides the
                // keyboard.
                SpeakersFragment.this.query = query;
                queryForSpeaker();
                GlobalContents.dismissKeyboard(mainActivity);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                SpeakersFragment.this.query = newText;
                queryForSpeaker();
                return true;
            }

        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Creating a LoadSpeakers is enough to start the request, because its constructor
                // sends it. Unlike refresh(true), this path does not show the spinner first.
                new LoadSpeakers();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * A loud refresh shows the spinner before fetching; a quiet one fetches in the background with
     * no visual cue. Both end in onRefresh.
     */
    private void refresh(boolean loud) {
        if (loud) {
            mPullToRefreshLayout.setRefreshing(true);
        }
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // O usuário deslizou para baixo a lista de palestrantes
        new LoadSpeakers();
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.SPEAKER;
    }

    @Override
    public void onTabReSelect() {
        // Scroll to top if Tab is selected again
        if (listView != null) {
            // Does nothing until onViewCreated has set listView, which avoids a null dereference
            // when the tab is reselected early.
            listView.smoothScrollToPosition(0);
        }
    }

    /**
     * Delegate for a single speaker request. The constructor sends it, and the network layer
     * reports back through requestResults, with getContext supplying the activity.
     */
    class LoadSpeakers extends Delegate {

        public LoadSpeakers() {
            // The authenticated user's token and the current event id, passed as a string, scope
            // the request. DefAPI(this) sends the reply back to this delegate.
            Speaker.find(globalContents.getAuthenticatedUser().getTokenID(),
                    String.valueOf(globalContents.getCurrentEvent().getEventID()), new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String resultString) {
            if (hasInternet) {
                // Only HTTP 200 parses the body. Any other status code, and the no-internet case,
                // keep the current list and just update the empty state and stop the spinner.
                switch (response.code()) {
                    case 200:
                        // Parsing and database writes run in this AsyncTask so that onPostExecute
                        // can update the adapter and views back on the main thread.
                        class LoadSpeakersAsync extends AsyncTask<String, String, String> {
                            private JSONObject result;
                            private List<Speaker> loadedList;

                            public LoadSpeakersAsync(JSONObject result) {
                                this.result = result;
                            }

                            @Override
                            protected String doInBackground(String... message) {
                                try {
                                    // Obten Lista de Speakers
                                    JSONArray data = result.getJSONArray("data");

                                    // Atualize SpeakerList (JSONObject)
                                    int len = data.length();
                                    // loadedList is only allocated once the "data" array has been
                                    // read. If that read throws, it stays null and onPostExecute
                                    // keeps the previous speakers. If a later entry throws, the
                                    // speakers parsed up to that point replace the list.
                                    loadedList = new ArrayList<>();
                                    for (int i = 0; i < len; i++) {
                                        Speaker speaker = new Speaker(data.getJSONObject(i));
                                        try {
                                            // createOrUpdate inserts a new speaker or updates the
                                            // row with the same id, so repeated fetches do not
                                            // duplicate speakers.
                                            speakerDao.createOrUpdate(speaker);
                                            // Vincular Palestras deste Palestrante
                                            JSONArray activities = data.getJSONObject(i).getJSONArray("activities");
                                            for (int j = 0; j < activities.length(); j++) {
                                                // Each activity is matched to a lecture already
                                                // stored, using its activityID, which defaults to 0
                                                // when missing. Lectures that are not in the
                                                // database are skipped instead of being created.
                                                Lecture lecture = lectureDao.queryForId(activities.getJSONObject(j).optInt("activityID", 0));
                                                if (lecture != null) {
                                                    speaker.bindLecture(lecture, mainActivity);
                                                }
                                            }
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                        // Vincular-se com Event
                                        speaker.bindEvent(event, mainActivity);
                                        loadedList.add(speaker);
                                    }
                                    // The event is saved once, after every speaker has been bound
                                    // to it, not once per speaker.
                                    event.saveToBD(mainActivity);
                                    publishProgress();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                // The list is replaced only when parsing got at least as far as
                                // allocating loadedList, so a reply without "data" keeps the
                                // previous list on screen.
                                if (loadedList != null) {
                                    speakerList = loadedList;
                                }
                                // An empty result shows the no-content layout set up in
                                // onViewCreated and hides the list. Otherwise the list is shown
                                // and the placeholder hidden.
                                if (speakerList.size() == 0) {
                                    layoutNoContent.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.GONE);
                                } else {
                                    layoutNoContent.setVisibility(View.GONE);
                                    listView.setVisibility(View.VISIBLE);
                                }
                                adapter.setDataSet(speakerList);
                                mPullToRefreshLayout.setRefreshing(false);
                            }
                        }
                        new LoadSpeakersAsync(result).execute("");
                        break;

                    default:
                        // A non-200 reply shows the network-error snackbar but leaves speakerList
                        // and the adapter as they were.
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        if (speakerList.size() == 0) {
                            layoutNoContent.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            layoutNoContent.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        mPullToRefreshLayout.setRefreshing(false);
                        break;
                }
            } else {
                // With no connection, the cached list stays as it is, and only the empty state,
                // the snackbar and the spinner are updated.
                if (speakerList.size() == 0) {
                    layoutNoContent.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    layoutNoContent.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                mPullToRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }

        @Override
        public Context getContext() {
            // The activity is returned as the context for the network layer. It is the value
            // captured in onCreate, or later in onResume.
            return mainActivity;
        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int position, int id) {
        }
    }
}
